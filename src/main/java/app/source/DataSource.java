/*
 * Source that can be reset, describe itself and produce snapshots.
 */
package app.source;

import snapshot.Snapshot;

public interface DataSource {

    void reset();

    String describe();

    Snapshot createSnapshot();
}
