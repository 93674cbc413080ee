package vc.bjn.catalyst.remote;

import java.io.Closeable;

/** A bean holding a connection or session that is closed when the listener service shuts down. */
public interface CloseableResourceHolder extends Closeable {
}
