package compat;

/** Handed in by the caller of DnsActionTask kind 1: released once its runnable is done. */
public interface ScopeGuard {
    void release();
}
