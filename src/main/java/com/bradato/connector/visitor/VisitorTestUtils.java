package com.bradato.connector.visitor;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.IngestionHistoryApi;
import com.bradato.service.MockUnclusteredIngestionHistory;
import com.bradato.test.MockMessagePublisher;

import java.io.IOException;

/**
 * Utils for testing {@link Visitor}.
 */
public class VisitorTestUtils {
    /**
     * One history is shared by every call in the JVM, so state carries over between visits.
     */
    private static IngestionHistoryApi history = new MockUnclusteredIngestionHistory();
    private static final String componentName = "componentName";

    public static void visit(final Tree<?> tree, final int expectedAdds, final int expectedDels)
            throws BradatoException {

        // The cast selects the generic overload. A bare null would be ambiguous with
        // visit(Visitor, ...).
        visit((IngestionHistoryApi) null, tree, expectedAdds, expectedDels);
    }

    /**
     * visit using component history
     *
     * @param haltOnError
     * @param tree
     * @param expectedAdds
     * @param expectedDels
     * @throws BradatoException
     */
    protected static void visit(final boolean haltOnError, final Tree<?> tree, final int expectedAdds, final int expectedDels) throws IOException, BradatoException {
        // A session is started on the shared history before each visit made through this overload.
        history.startSession(componentName);
        visit(history, tree, haltOnError, expectedAdds, expectedDels);
    }

    /**
     * Visit using haltOnError set to true
     *
     * @param last - how to track what's been seen before
     * @param tree - actual tree to walk
     * @param expectedAdds - assert how many adds
     * @param expectedDels - assert how many deletes
     * @return new updated last. Note: the history passed in may or may not have been updated
     * @throws BradatoException
     */
    protected static <H extends IngestionHistoryApi> H visit(final H last, final Tree<?> tree,
            final int expectedAdds, final int expectedDels) throws BradatoException {
        return visit(last, tree, true, expectedAdds, expectedDels);
    }

    /**
     * @param last - how to track what's been seen before
     * @param tree - actual tree to walk
     * @param haltOnError - passed to {@link Visitor#setHaltOnError}
     * @param expectedAdds - assert how many adds
     * @param expectedDels - assert how many deletes
     * @return new updated last. Note: the history passed in may or may not have been updated
     * @throws BradatoException
     */
    protected static <H extends IngestionHistoryApi> H visit(final H last, final Tree<?> tree,
            final boolean haltOnError, final int expectedAdds, final int expectedDels) throws BradatoException {
        final Visitor v = new Visitor(last, new MockMessagePublisher());
        v.setHaltOnError(haltOnError);
        // The cast is unchecked. Because of erasure, a mismatched type only fails where the caller
        // uses the result as H.
        return (H) visit(v, tree, expectedAdds, expectedDels);
    }

    protected static <T> IngestionHistoryApi visit(final Visitor v, final Tree<?> tree,
            final int expectedAdds, final int expectedDels) throws BradatoException {
        // false means only leaf nodes count as adds, so expectedAdds is the number of files, not
        // folders.
        final MockTreeChangeListener counter = new MockTreeChangeListener(false);
        final IngestionHistoryApi res = v.visit(tree, counter, componentName);
        counter.assertAdded(expectedAdds);
        counter.assertDeletes(expectedDels);
        return res;
    }
}
