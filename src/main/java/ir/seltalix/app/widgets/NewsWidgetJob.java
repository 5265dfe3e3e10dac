package ir.seltalix.app.widgets;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Fetches the news widget's data in the background through {@link NewsWidgetFeed}.
 */
public final class NewsWidgetJob extends JobService {
    @Override
    public boolean onStartJob(final JobParameters params) {
        // getString gives null when "api" is absent.
        String api = params.getExtras().getString("api");
        if (api == null) api = "https://api.panel.example";
        final String apiUrl = api;
        // The fetch blocks, so it runs off the main thread that calls onStartJob.
        final Thread thread = new Thread(() -> fetchAndFinish(this, apiUrl, params));
        thread.setName("news-widget");
        thread.start();
        // Returning true means the work goes on until jobFinished is called.
        return true;
    }

    /**
     * The application context is passed so the fetch does not hold the service itself.
     */
    private static void fetchAndFinish(final NewsWidgetJob job, final String apiUrl, final JobParameters params) {
        final boolean fetched = NewsWidgetFeed.INSTANCE.fetchNow(job.getApplicationContext(), apiUrl);
        // Ask for a retry when the fetch failed.
        job.jobFinished(params, !fetched);
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        // Reschedule the job if the system stops it early.
        return true;
    }
}
