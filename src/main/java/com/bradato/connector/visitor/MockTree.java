/*
 * Generates a synthetic folder tree on demand, holding nothing in memory beyond the three size
 * settings. The single root is a node at depth 0 with an empty id. Every node is also the Iterable
 * of its own children, so getRoots and list simply hand nodes back. Each iteration builds fresh
 * child nodes whose ids and depths are derived from the parent.
 */
package com.bradato.connector.visitor;

import java.util.Date;
import java.util.Iterator;

/**
 * Mock tree of files and folders with configurable depth
 */
public class MockTree extends Tree<MockTree.MockNode> {

    private final int depth;
    private final int fileCount;
    private final int folderCount;

    /**
     * @param maxDepth - starts with 0
     * @param childFolderCount - number of child folders of each folder above maxDepth
     * @param childFileCount - number of files in each folder at maxDepth
     */
    public MockTree(final int maxDepth, final int childFolderCount, final int childFileCount) {
        depth = maxDepth;
        folderCount = childFolderCount;
        fileCount = childFileCount;
    }

    public Iterable<MockNode> getRoots() {
        return new MockNode(0, "");
    }

    /**
     * The cast assumes dir was produced by this tree.
     */
    protected Iterable<MockNode> list(final TreeNode dir) {
        return (MockNode) dir;

    }

    class MockNode extends TreeNode implements Iterable<MockNode> {
        private final String      id;
        private int               depth = 0;

        protected MockNode(int depth, String id) {
            this.id = id;
            this.depth = depth;
        }

        public String getId() {
            return id;
        }

        @Override
        public String getHandle() {
            return getId();
        }

        @Override
        public String getName() {
            return getId();
        }

        @Override
        public String getAbsolutePath() {
            return getId();
        }

        public long getSize() {
            return 0;
        }

        public Date getLastModified() {
            return null;
        }

        public boolean delete() {
            return false;
        }

        public Object getSignature() {
            return getId().getBytes();
        }

        @Override
        public boolean hasChildren() {
            // True up to and including maxDepth: with maxDepth 1, depths 0 and 1 have children but
            // depth 2 does not (1 < 1 fails), so nodes one level below maxDepth are the files.
            return (getDepth() - 1) < MockTree.this.depth;
        }


        public int getDepth() {
            return depth;
        }

        public boolean isLastFolder() {
            return getDepth() == MockTree.this.depth;
        }

        public int getChildCount() {
            // A node at maxDepth lists fileCount children and any shallower node lists
            // folderCount; with maxDepth 1, two folders and three files this gives 2 folders
            // holding 6 files.
            return isLastFolder() ? MockTree.this.fileCount : MockTree.this.folderCount;
        }

        @Override
        public Iterator<MockNode> iterator() {

            return new Iterator<MockNode>() {
                int i = 0;

                @Override
                public boolean hasNext() {
                    return i < getChildCount();
                }

                @Override
                public MockNode next() {
                    if (!hasNext()) {
                        return null;
                    }
                    i++;
                    // Child ids append a 1-based index to the parent id: root "" yields "/1" and
                    // "/2", and "/1" yields "/1/1".
                    return new MockNode(depth + 1, getId() + "/" + i);
                }

                @Override
                public void remove() {

                }
            };
        }

        /**
         * Unchanged only when the given signature (the id bytes from getSignature) reads back as
         * this id, ignoring case; a null signature counts as changed.
         */
        public boolean hasChanged(final Object signature) {
            boolean isMatch = false;
            if (signature != null) {
                String test = new String((byte[]) signature);
                if (test.compareToIgnoreCase(getId()) == 0) {
                    isMatch = true;
                }
            }
            return !isMatch;
        }

    }
}
