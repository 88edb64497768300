#!/usr/bin/env bash
# Unpacks every AAR that maven-dependency-plugin copied to <target>/aar-files: its resources and manifest
# into <target>/aars/<name>/, its classes.jar and libs/*.jar into <target>/classes (the module's classes).
# Writes <target>/aars/packages.txt (the AARs' manifest packages) for the app's aapt call.
set -euo pipefail
target=$1
aars=$target/aars
stamp=$aars/.done
if [ -f "$stamp" ] && [ -z "$(find "$target/aar-files" -newer "$stamp" -name '*.aar')" ]; then exit 0; fi
rm -rf "$aars"; mkdir -p "$aars" "$target/classes"
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  mkdir -p "$aars/$name"
  (cd "$aars/$name" && jar xf "$aar")
  for j in "$aars/$name"/classes.jar "$aars/$name"/libs/*.jar; do
    [ -f "$j" ] && (cd "$target/classes" && jar xf "$j")
  done
  sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aars/$name/AndroidManifest.xml" | head -1 >> "$aars/packages.txt"
done
rm -rf "$target/classes/META-INF"
# Some AARs (constraintlayout) give framework attrs a format inside a styleable ("Attribute android:alpha
# has already been defined" in this aapt): the framework defines them, so the format is dropped.
sed -i -E 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' "$aars"/*/res/values/values.xml
touch "$stamp"
