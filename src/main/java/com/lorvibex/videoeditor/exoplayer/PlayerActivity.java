package com.lorvibex.videoeditor.exoplayer;

import com.lorvibex.videoeditor.PreviewVideoActivity;

/**
 * The player that the two-step flows open with "url1" (and "url2"). PreviewVideoActivity already
 * plays those extras, so this is that screen under the name the flows use.
 */
public class PlayerActivity extends PreviewVideoActivity {
}
