/*
 * On the UI thread, copies the clicked mode button's text into the popup's play-mode label if the
 * server accepted. A rejection leaves the label unchanged.
 */
package dorletor.music;

import android.widget.TextView;

class UiUpdateRunnable implements Runnable {
    final boolean accept;
    final ModeChangeTask task;

    UiUpdateRunnable(ModeChangeTask modeChangeTask, boolean accept) {
        task = modeChangeTask;
        this.accept = accept;
    }

    @Override
    public void run() {
        if (accept)
            task.owner.playModeText.setText(((TextView) task.view).getText());
    }
}
