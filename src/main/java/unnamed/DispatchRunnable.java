/*
 * Runs one of several posted actions, chosen by an integer type, with the payload cast to the
 * class that type expects; a payload of any other class throws ClassCastException. Case 0
 * recreates an activity, on some API levels through reflective ActivityThread calls wrapped in
 * lifecycle callbacks. Case 10 runs one step of a retrying task and emits a stop or error event.
 * Case 13 polls the main thread until a job clears a shared flag or a count runs out. The other
 * cases mostly hand the payload to a single method.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import ir.seltalix.app.SystemChannelHandler;
import ir.seltalix.app.prayer.AdhanPlayingActivity;
import ir.seltalix.app.prayer.PrayerAlarmActivity;
import ir.seltalix.app.prayer.SoundAlarmService;

import java.lang.reflect.Method;
import java.util.Iterator;

public final class DispatchRunnable implements Runnable {
    public final int type;
    public final Object payload;
    public DispatchRunnable(int type, Object payload) {
        this.type = type;
        this.payload = payload;
    }
    @Override
    public final void run() {
        // Any type outside 0 to 15 reaches default, which treats the payload as a
        // SystemChannelHandler.
        switch (type) {
            case 0: {
                Activity activity = (Activity) this.payload;
                // An activity that is already finishing is left alone.
                if (activity.isFinishing()) break;
                Handler handler = RecreateCompat.handler;
                Method method = RecreateCompat.requestRelaunchActivityMethod;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    activity.recreate();
                    break;
                }
                // On API 26 and 27 the reflective path needs requestRelaunchActivityMethod; on
                // other levels below 28 it is entered without it. Either way, one of the
                // performStopActivity methods must have been found, or control drops to the plain
                // recreate at the end.
                if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O && Build.VERSION.SDK_INT != Build.VERSION_CODES.O_MR1 || method != null) {
                    if (RecreateCompat.performStopActivity3ParamsMethod != null || RecreateCompat.performStopActivity2ParamsMethod != null) {
                        try {
                            // A null token or a null main thread read from the activity skips the
                            // reflective path and falls through to the plain recreate.
                            Object token = RecreateCompat.tokenField.get(activity);
                            if (token != null) {
                                Object activityThread = RecreateCompat.mainThreadField.get(activity);
                                if (activityThread != null) {
                                    Application application = activity.getApplication();
                                    // The callbacks are registered before the first
                                    // CallbackRunnable is posted. Both runnables go to the same
                                    // handler, so the type-1 one runs before the type-2 one, which
                                    // the finally block posts even if invoke throws.
                                    ActivityCallbacks callbacks = new ActivityCallbacks(activity);
                                    application.registerActivityLifecycleCallbacks(callbacks);
                                    handler.post(new CallbackRunnable(callbacks, token, 1, false));
                                    boolean relaunch = Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1;
                                    try {
                                        if (relaunch) {
                                            // The nine arguments are passed positionally to the
                                            // reflected method; only the activity thread and token
                                            // are real values.
                                            method.invoke(activityThread, token, null, null, 0, Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE);
                                        } else {
                                            activity.recreate();
                                        }
                                    } finally {
                                        handler.post(new CallbackRunnable(application, callbacks, 2, false));
                                    }
                                    // Breaking here skips the fallback recreate below, so the
                                    // activity is recreated only once.
                                    break;
                                }
                            }
                        } catch (Throwable throwable) {
                            // any failure falls back to a plain recreate below
                        }
                    }
                }
                // Reached when a version check, reflection lookup or null read fails, or when
                // reflection threw.
                activity.recreate();
                break;
            }
            case 1: {
                AdhanPlayingActivity.Companion.finishActivity((AdhanPlayingActivity) this.payload);
                break;
            }
            case 2: {
                ((ActionRunner) this.payload).execute();
                break;
            }
            case 3: {
                PendingRunnable pendingRunnable = (PendingRunnable) this.payload;
                // The runnable is cleared only after run returns normally, so repeated dispatch
                // runs it at most once. If it throws, it stays set.
                if (pendingRunnable.runnable == null) break;
                pendingRunnable.runnable.run();
                pendingRunnable.runnable = null;
                break;
            }
            case 4: {
                TaskRunner.execute((TaskRunner) this.payload);
                break;
            }
            case 5: {
                ((FontPrefetchHolder) this.payload).host.fontManager.prefetchDefaultFontManager();
                break;
            }
            case 6: {
                ((AlarmReply) this.payload).execute();
                break;
            }
            case 7: {
                FragmentState fragmentState = (FragmentState) this.payload;
                fragmentState.savedStateRegistry.registry.restoreState(fragmentState.pendingState);
                fragmentState.pendingState = null;
                break;
            }
            case 8: {
                Iterator iterator = ((ObserverOwner) this.payload).observers.iterator();
                if (iterator.hasNext()) {
                    // Only the first observer is null-checked, and Tracer.flush is called only
                    // when the set is not empty.
                    iterator.next().getClass();
                    Tracer.flush();
                    break;
                }
                break;
            }
            case 9: {
                ((ControllerHolder) this.payload).controller.execute();
                break;
            }
            case 10: {
                RetryingTask retryingTask = (RetryingTask) this.payload;
                Emitter emitter = retryingTask.emitter;
                // A cancelled or already failed task, or one with no source or target, does
                // nothing and schedules nothing.
                if (retryingTask.cancelled || retryingTask.failed || retryingTask.source == null || retryingTask.target == null) break;
                try {
                    RetryingTask.process(retryingTask.source, retryingTask.target);
                } catch (StopException stopException) {
                    // A StopException marks the task failed, and flag.done ensures StopEvent is
                    // emitted at most once.
                    retryingTask.failed = true;
                    Flag flag = retryingTask.flag;
                    if (flag.done) break;
                    flag.done = true;
                    emitter.emit(retryingTask, StopEvent.INSTANCE);
                    break;
                } catch (Exception exception) {
                    // Any other exception removes the pending retry, cleans up and emits the error
                    // without setting failed. scheduleNext runs only after a successful process
                    // call.
                    retryingTask.handler.removeCallbacks(retryingTask.retryRunnable);
                    retryingTask.cleanup();
                    emitter.emit(retryingTask, new ErrorEvent(exception));
                    break;
                }
                retryingTask.scheduleNext();
                break;
            }
            case 11: {
                ((Controller)this.payload).setEnabled(false);
                break;
            }
            case 12: {
                PrayerAlarmActivity.Companion.finishActivity((PrayerAlarmActivity) this.payload);
                break;
            }
            case 13: {
                JobWaiter jobWaiter = (JobWaiter) this.payload;
                try {
                    // A one-element array lets the posted MainThreadTask clear the flag from the
                    // main thread. Thread.sleep blocks the current thread, so this case must run
                    // off the main looper for those tasks to run.
                    boolean[] waiting = new boolean[]{true};
                    // Each loop posts one task and spends one count, so 3000 posts with a 200 ms
                    // sleep between them wait about 600 seconds before the timeout exception.
                    int remaining = 3000;
                    while (waiting[0]) {
                        new Handler(Looper.getMainLooper()).post(new MainThreadTask(jobWaiter, 7, waiting));
                        --remaining;
                        if (remaining <= 0) {
                            throw new Exception("Timeout waiting for the job to finish");
                        }
                        // If a task has already cleared the flag, the sleep is skipped and the
                        // loop ends.
                        if (!waiting[0]) continue;
                        Thread.sleep(200L);
                    }
                } catch (Exception exception) {
                    // A timeout or an interrupted sleep is reported to the main thread as a type-8
                    // task carrying the exception.
                    new Handler(Looper.getMainLooper()).post(new MainThreadTask(jobWaiter, 8, exception));
                }
                // The job is cleared whether waiting succeeded or failed.
                jobWaiter.job = null;
                break;
            }
            case 14: {
                LifecycleDispatchState lifecycleDispatchState = (LifecycleDispatchState) this.payload;
                LifecycleRegistry lifecycleRegistry = lifecycleDispatchState.registry;
                // ON_PAUSE is sent only when resumedCount is zero.
                if (lifecycleDispatchState.resumedCount == 0) {
                    lifecycleDispatchState.paused = true;
                    lifecycleRegistry.handleLifecycleEvent(LifecycleEvent.ON_PAUSE);
                }
                // ON_STOP needs a zero startedCount and a prior pause, so a stop never comes before
                // a pause.
                if (lifecycleDispatchState.startedCount == 0 && lifecycleDispatchState.paused) {
                    lifecycleRegistry.handleLifecycleEvent(LifecycleEvent.ON_STOP);
                    lifecycleDispatchState.stopped = true;
                    break;
                }
                break;
            }
            case 15: {
                SoundAlarmService.onTimeout((SoundAlarmService) this.payload);
                break;
            }
            default: {
                SystemChannelHandler.unlockMainActivity((SystemChannelHandler) this.payload);
            }
        }
    }
}
