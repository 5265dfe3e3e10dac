package unnamed;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

/**
     * Resumes the continuation with the unit value whenever invoked; the
     * throwable argument is ignored.
     */
    public final class ResumeUnitCallback implements Function1 {
        /**
         * Resumed again on every invoke call.
         */
        public final Continuation continuation;

        public ResumeUnitCallback(final Continuation continuation) {
            this.continuation = continuation;
        }

        @Override
        public final Object invoke(final Object throwable) {
            Unit unit = Unit.INSTANCE;
            this.continuation.resumeWith(unit);
            return unit;
        }
}
