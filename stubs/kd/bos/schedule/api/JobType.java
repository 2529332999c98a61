// Stand-in for the host platform's class of this name: when a job runs (real time: at once).
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
