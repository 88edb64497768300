package com.talnemex.baselib.mediacontent;

import android.content.Intent;

/**
 * "Show all" entry placed at the end of a list. Opening it starts the intent it gives.
 */
public interface ShowAll extends MultiMedia {

    Intent getIntent();

}
