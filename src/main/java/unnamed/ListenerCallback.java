/*
 * Forwards a WindowLayoutInfo to its target: kind 0 passes it to a WindowInfoReceiver, and any
 * other kind sends it through a LayoutInfoChannel.
 */
package unnamed;

public final class ListenerCallback implements ValueConsumer {
    public final int kind;
    public final Object target;

    /**
     * The target's type must match the kind, or accept throws ClassCastException.
     */
    public ListenerCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(Object object) {
        switch (this.kind) {
            case 0:
                ((WindowInfoReceiver) this.target).setWindowInfoListenerDisplayFeatures((WindowLayoutInfo)object);
                return;
            default: {
                ((LayoutInfoChannel) this.target).send((WindowLayoutInfo)object);
                return;
            }
        }
    }
}
