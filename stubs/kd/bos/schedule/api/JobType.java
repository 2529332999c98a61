// Stand-in for the host platform's class of this name: how the scheduler runs a job.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ
}
