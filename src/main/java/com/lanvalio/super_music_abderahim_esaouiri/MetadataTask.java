package com.lanvalio.super_music_abderahim_esaouiri;

import android.os.AsyncTask;

/**
 * Base of the track-info jobs. The screens keep the running job under this type so that they can
 * cancel it; a cancelled job delivers nothing.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
