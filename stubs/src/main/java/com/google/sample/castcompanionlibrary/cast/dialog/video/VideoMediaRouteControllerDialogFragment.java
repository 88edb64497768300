// Stand-in for the Cast Companion Library 1.x VideoMediaRouteControllerDialogFragment: the
// controller dialog for a connected cast route. The stand-in has no remote playback to add
// controls for, so it is the platform controller dialog (route name, volume, disconnect).
package com.google.sample.castcompanionlibrary.cast.dialog.video;

import androidx.mediarouter.app.MediaRouteControllerDialogFragment;

public class VideoMediaRouteControllerDialogFragment extends MediaRouteControllerDialogFragment {
}
