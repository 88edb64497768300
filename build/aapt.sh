#!/usr/bin/env bash
# One aapt call for the app: the R class of every package the sources and the AARs use (all with the same
# ids, final fields), the binary resources.ap_ that Robolectric loads, and Robolectric's test_config.properties.
# Usage: aapt.sh <app target dir> <android-libs target dir> <R packages of the sources, colon-separated>
set -euo pipefail
target=$1; libs=$2; packages=$3
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
testres=$target/generated-test-resources
mkdir -p "$gen" "$testres/com/android/tools"
res_args=(-S "$root/src/main/res")
for dir in "$libs"/aars/*/res; do
  [ -n "$(ls -A "$dir" 2>/dev/null)" ] && res_args+=(-S "$dir")
done
asset_args=()
[ -d "$root/src/main/assets" ] && asset_args=(-A "$root/src/main/assets")
extra=$(sort -u "$libs/aars/packages.txt" | tr '\n' ':')$packages
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" "${asset_args[@]}" \
  -I "$framework" -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"
cat > "$testres/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.torbedor.tv.mts
PROPS
