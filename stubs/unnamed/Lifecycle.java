/* Stand-in for a piece of the AndroidX lifecycle library bundled into the app: a lifecycle as its owner hands it out. */
package unnamed;

public abstract class Lifecycle {
}
