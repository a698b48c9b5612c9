package seven.syria.music.sh;

import android.os.AsyncTask;

// SKELETON (issue 5): compiles only.
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    interface DeleteCallback
    {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) { this.callback = callback; }

    @Override protected Boolean doInBackground(String... paths) { return false; }
}
