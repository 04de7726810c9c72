/*
 * Wraps a Callable<Boolean> or a Runnable together with a subject taken at construction. While
 * call() runs, the wrapper puts that subject into a static ThreadLocal that getSubject() reads,
 * refreshes the log context and then removes the entry. A thread with no entry gets
 * SecurityUtils.getSubject() on its first read.
 */
package security;

import java.util.concurrent.Callable;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

import tools.SessionTools;

/**
 * A callable which transports the Subject from a creating thread to the execution thread.
 *
 */
public class SubjectDependentCallable implements Callable<Boolean> {

    private static final boolean ENABLE_DETAILED_DEBUG_OUTPUT = true;

    private Subject subject = null;
    private final Callable<Boolean> runnable;

    private static ThreadLocal<Subject> threadSubject = ThreadLocal.withInitial(SecurityUtils::getSubject);

    public SubjectDependentCallable(Subject subject, Callable<Boolean> r) {
        this.subject = subject;
        this.runnable = r;
    }

    public SubjectDependentCallable(Callable<Boolean> r) {
        this.subject = Subjects.getSubject();
        this.runnable = r;
    }

    public SubjectDependentCallable(Runnable r) {
        this.subject = Subjects.getSubject();
        // The Runnable is adapted so that a normal completion returns true.
        this.runnable = () -> { r.run(); return true; };
    }

    public static Subject getSubject() {
        return threadSubject.get();
    }

    @Override
    public Boolean call() throws Exception {
        threadSubject.set(subject);
        SessionTools.updateLogContext();
        try {
            return runnable.call();
        } finally {
            // Removing the entry keeps a pooled thread from holding this subject, so a later read
            // falls back to the initial value.
            threadSubject.remove();
        }
    }
}
