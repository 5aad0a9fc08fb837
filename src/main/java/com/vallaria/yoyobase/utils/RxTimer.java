package com.vallaria.yoyobase.utils;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * One timer at a time: starting a timer or an interval cancels the one that was running.
 */
public class RxTimer {

    private Disposable disposable;

    public interface RxAction {
        void action(long number);
    }

    /**
     * Runs the action once after the delay.
     */
    public void timer(long milliseconds, RxAction rxAction) {
        cancel();
        disposable = Observable.timer(milliseconds, TimeUnit.MILLISECONDS).subscribe(rxAction::action);
    }

    /**
     * Runs the action every period, with the count of periods so far (0, 1, 2...).
     */
    public void interval(long milliseconds, RxAction rxAction) {
        cancel();
        disposable = Observable.interval(milliseconds, TimeUnit.MILLISECONDS).subscribe(rxAction::action);
    }

    public void cancel() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }
}
