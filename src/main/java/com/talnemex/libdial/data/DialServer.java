/*
 * Holds what is known about one DIAL server. Address, port and location come from a discovery
 * advertisement, while the apps URL and descriptive fields are filled in later through setters. It
 * can be passed between components as a Parcelable and builds per-application URLs from the apps
 * base URL.
 */
package com.talnemex.libdial.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.talnemex.baselib.parcelables.BaseParcelable;
import com.talnemex.libdial.discovering.BroadcastAdvertisement;

import java.net.InetAddress;

public class DialServer extends BaseParcelable {
    public static final String APP_SLASH = "/";

    private InetAddress ipAddress;
    private int port;
    private String appsUrl;
    private String friendlyName;
    private String modelName;
    private String uuid;
    private String manufacturer;
    private String location;

    public String getAppUrl(String appName) {
        if (appsUrl.endsWith(APP_SLASH)) {
            return appsUrl + appName;
        } else {
            return appsUrl + APP_SLASH + appName;
        }
    }

    public String getAppsUrl() {
        return appsUrl;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getId() {
        return uuid;
    }

    public InetAddress getIpAddress() {
        return ipAddress;
    }

    public String getLocation() {
        return location;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModelName() {
        return modelName;
    }

    public int getPort() {
        return port;
    }

    public void setAppsUrl(String appsUrl) {
        this.appsUrl = appsUrl;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        // ipAddress must be non-null here, because its toString is called directly.
        return "ip=" + this.ipAddress.toString() + ", port=" + this.port
                + ", appsUrl=" + this.appsUrl + ", friendlyName="
                + this.friendlyName + ", modelName=" + this.modelName
                + ", uuid=" + this.uuid + ", manufacturer=" + this.manufacturer
                + ", location=" + this.location;
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them (friendlyName, uuid,
     * manufacturer, modelName, then location), which differs from the declaration order.
     */
    @SuppressWarnings("unused")
    private DialServer(final Parcel parcel) {
        this.ipAddress = (InetAddress) parcel.readSerializable();
        this.port = parcel.readInt();
        this.appsUrl = parcel.readString();
        this.friendlyName = parcel.readString();
        this.uuid = parcel.readString();
        this.manufacturer = parcel.readString();
        this.modelName = parcel.readString();
        this.location = parcel.readString();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeSerializable(this.ipAddress);
        dest.writeInt(this.port);
        dest.writeString(this.appsUrl);
        dest.writeString(this.friendlyName);
        dest.writeString(this.uuid);
        dest.writeString(this.manufacturer);
        dest.writeString(this.modelName);
        dest.writeString(this.location);
    }

    public static final Parcelable.Creator<DialServer> CREATOR = new Parcelable.Creator<DialServer>() {
        @Override
        public DialServer createFromParcel(final Parcel source) {
            return new DialServer(source);
        }

        @Override
        public DialServer[] newArray(final int size) {
            return new DialServer[size];
        }
    };

    /**
     * Only address, port and location come from the advertisement. The apps URL, names, uuid and
     * manufacturer stay null until their setters run.
     */
    public DialServer(final BroadcastAdvertisement advert) {
        this.ipAddress = advert.getIpAddress();
        this.port = advert.getPort();
        this.location = advert.getLocation();
    }
}
