// Stand-in for ShowcaseView's Target: the point a showcase points at, in window coordinates.
package com.github.amlcurran.showcaseview.targets;

import android.graphics.Point;

public interface Target {

    Point getPoint();
}
