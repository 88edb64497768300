/*
 * Carries a heartbeat link and an interval stored in seconds, exposes them through IHeartbeat, and
 * moves them between Android components as a Parcelable. writeToParcel and the private Parcel
 * constructor must keep the same field order.
 */
package com.talnemex.tv5.data.services;

import android.os.Parcel;
import android.os.Parcelable;

import com.talnemex.tv5.data.BaseItem;

import java.util.concurrent.TimeUnit;

public class Heartbeat extends BaseItem implements IHeartbeat {
  public static final Heartbeat EMPTY = new Heartbeat();

  static {
    // Unlike a plain new Heartbeat, EMPTY reports an empty href. Its interval stays 0.
    EMPTY.href = "";
  }

  public static final Creator<Heartbeat> CREATOR =
      new Creator<Heartbeat>() {
        @Override
        public Heartbeat createFromParcel(final Parcel source) {
          return new Heartbeat(source);
        }

        @Override
        public Heartbeat[] newArray(final int size) {
          return new Heartbeat[size];
        }
      };
  private String href;
  private int interval;

  public Heartbeat() {}

  public Heartbeat(final String href, final int interval) {
    this.href = href;
    this.interval = interval;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (Heartbeat.class != obj.getClass()) {
      return false;
    }
    final Heartbeat other = (Heartbeat) obj;
    if (href == null) {
      if (other.href != null) {
        return false;
      }
    } else if (!href.equals(other.href)) {
      return false;
    }
    if (interval != other.interval) {
      return false;
    }
    return true;
  }

  @Override
  public String getHref() {
    // Maps a null href to an empty string, although equals still treats a null href and an empty
    // one as different.
    return href != null ? href : "";
  }

  @Override
  public long getInterval(final TimeUnit timeUnit) {
    // The stored value is taken as seconds, so an interval of 30 asked for in MILLISECONDS gives
    // 30000. Converting to a coarser unit truncates, so 90 asked for in MINUTES gives 1.
    return timeUnit.convert(interval, TimeUnit.SECONDS);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((href == null) ? 0 : href.hashCode());
    result = prime * result + interval;
    return result;
  }

  @Override
  public String toString() {
    return "Heartbeat [href=" + href + ", interval=" + interval + "]";
  }

  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    super.writeToParcel(dest, flags);
    // The order here is base state, href, interval, matching the reads in the Parcel constructor.
    dest.writeString(href);
    dest.writeInt(interval);
  }

  private Heartbeat(final Parcel src) {
    super(src);
    href = src.readString();
    interval = src.readInt();
  }
}
