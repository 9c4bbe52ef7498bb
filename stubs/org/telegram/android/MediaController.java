// Stand-in for the UI kit's MediaController (outside code that can't be had): only its PhotoEntry,
// one picked photo's file paths.
package org.telegram.android;

public class MediaController {

    /**
     * The kit's PhotoEntry also has ids, date taken and orientation; this stub lacks them.
     */
    public static class PhotoEntry {
        public String path;
        public String imagePath;
        public String thumbPath;
    }
}
