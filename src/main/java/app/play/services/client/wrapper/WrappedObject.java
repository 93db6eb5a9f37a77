package app.play.services.client.wrapper;

/**
 * An object wrapped to cross a binder; l1.S0() returns one.
 */
public interface WrappedObject {
}
