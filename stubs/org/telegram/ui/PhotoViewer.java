// Stand-in for the UI kit's PhotoViewer (outside code that can't be had): only its
// PhotoViewerProvider, through which a photo viewer reads and toggles the picker's selection.
package org.telegram.ui;

public class PhotoViewer {

    public interface PhotoViewerProvider {
        int getSelectedCount();

        boolean isPhotoChecked(int index);

        void setPhotoChecked(int index);
    }
}
