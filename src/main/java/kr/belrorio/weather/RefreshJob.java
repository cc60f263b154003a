package kr.belrorio.weather;

import android.app.job.JobParameters;
import android.app.job.JobService;

// Wx.schedule, Wx.now가 예약하는 갱신 작업: 네트워크와 위치를 쓰므로 따로 스레드에서 돌린다.
public class RefreshJob extends JobService {
    @Override public boolean onStartJob(JobParameters p) {
        new Thread(() -> {
            try { Wx.refreshAll(this); } catch (Exception e) {}
            jobFinished(p, false);
        }).start();
        return true;
    }

    @Override public boolean onStopJob(JobParameters p) { return true; }
}
