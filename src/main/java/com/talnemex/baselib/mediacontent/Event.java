package com.talnemex.baselib.mediacontent;

import androidx.annotation.NonNull;

import java.util.Date;
import java.util.List;

/**
 * Programme-guide entry: one broadcast of a channel between a start and an end date.
 */
public interface Event extends MultiMedia {

    String getChannelId();

    Date getStartDate();

    Date getEndDate();

    /**
     * The start is inclusive and the end exclusive; currentDate is in milliseconds.
     */
    boolean isCurrent(long currentDate);

    @NonNull
    List<? extends CastMember> getCastMembers();

}
