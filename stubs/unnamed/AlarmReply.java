/* Stand-in for a piece of a library bundled into the app: a reply a posted task sends. */
package unnamed;

public interface AlarmReply {
    void execute();
}
