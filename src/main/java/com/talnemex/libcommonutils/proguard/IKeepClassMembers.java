package com.talnemex.libcommonutils.proguard;

/**
 * Marks a class whose members are read by reflection (e.g. by Gson), so a shrinker keeps their
 * names.
 */
public interface IKeepClassMembers {
}
