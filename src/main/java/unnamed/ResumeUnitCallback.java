package unnamed;

import kotlin.jvm.functions.Function1;

/**
     * Resumes the continuation with the unit value whenever invoked; the
     * throwable argument is ignored.
     */
    public final class ResumeUnitCallback implements Function1 {
        /**
         * Resumed again on every invoke call.
         */
        public final ResumableContinuation continuation;

        public ResumeUnitCallback(final ResumableContinuation continuation) {
            this.continuation = continuation;
        }

        @Override
        public final Object invoke(final Object throwable) {
            UnitValue unit = UnitValue.INSTANCE;
            this.continuation.resumeWith(unit);
            return unit;
        }
}
