/*
 * Implements an in-memory ContentStoreProvider. Every operation names its namespace explicitly,
 * and entries live in one static map shared by all instances, keyed by namespace + "||" + id. add
 * reads the stream fully into bytes, and get returns a fresh stream over them. For a missing
 * entry, get returns null and getSize and getLastModified return -1. Namespace-wide operations
 * scan every key by prefix. The static block registers an after-test hook that clears the map and,
 * unlike the client class, does not catch a missing CleanupHooksRule.
 */
package com.bradato.service;

import com.bradato.junit.rules.CleanupHooksRule;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.api.ContentStoreProvider;
import com.bradato.sdk.client.SharedClient;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.ingest.ContentPointer;
import com.bradato.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base implementation of {@link ContentStoreProvider} backed
 * in memory.  When running in unit tests, the store is cleared
 * automatically after each test.
 */
@SharedClient
public class MockContentStoreProvider implements ContentStoreProvider {
    static {
        // Clears all namespaces after each test.
        CleanupHooksRule.registerAfterHook(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                MockContentStoreProvider.map.clear(); 
                return null;
            }
        });
    }
    
    protected static final Map<String, MemoryContentPointer> map = new ConcurrentHashMap<String, MemoryContentPointer>();

    private static String internalId(final String namespace, final String id) {
        return namespace + "||" + id;
    }
    
    /**
     * Keeps the id and bytes but not the namespace; getExternalUri returns null.
     */
    protected class MemoryContentPointer implements ContentPointer {
        private final byte[] bytes;
        private final String id;
        private final long modified;
        public MemoryContentPointer(String namespace, String id, byte[] bytes) {
            this.bytes = bytes;
            this.id = id;
            this.modified = System.currentTimeMillis();
        }
        @Override
        public InputStream getStream() {
            return new ByteArrayInputStream(bytes);
        }
        public long getSize() {
            return bytes.length;
        }
        public String getId() {
            return id;
        }
        public String getStoreName() {
            return "mock";
        }
        
        public String getExternalUri() { return null; }

		public long getLastModified() {
			return modified;
		}
    }

	public boolean contains(String namespace, String id) throws BradatoException {
		return map.containsKey(internalId(namespace, id));
	}


	/**
	 * The stream is read to its end but not closed here, so the caller keeps ownership. A repeated
	 * namespace and id pair replaces the earlier entry.
	 */
	public void add(String namespace, String id, InputStream in) throws BradatoException {
		try {
			MemoryContentPointer pointer = new MemoryContentPointer(namespace, id, IOUtils.readAsBytes(in));
            map.put(internalId(namespace, id), pointer);
		} catch (IOException e) {
			throw new BradatoException(PlatformError.UNHANDLED_EXCEPTION, e, "");
		}
		
	}


	public void delete(String namespace, String id) throws BradatoException {
		map.remove(internalId(namespace, id));
	}


	/**
	 * ConcurrentHashMap iterators support remove and do not throw ConcurrentModificationException,
	 * so entries can be deleted during the scan.
	 */
	public void deleteAll(String namespace) throws BradatoException {
		Iterator<Map.Entry<String,MemoryContentPointer>> iter = map.entrySet().iterator();
		
		while (iter.hasNext()) {
			Map.Entry<String,MemoryContentPointer> entry = iter.next();
			// The prefix includes "||", so namespace "a" does not match the key "ab||x".
			if (entry.getKey().startsWith(namespace + "||")) {
				iter.remove();
			}
		}
		
	}

	public long getTotalRecords(String namespace) throws BradatoException {
		Iterator<Map.Entry<String,MemoryContentPointer>> iter = map.entrySet().iterator();
		// Cost is linear in the total number of entries, not just those in this namespace.
		long cnt = 0;
		while (iter.hasNext()) {
			Map.Entry<String,MemoryContentPointer> entry = iter.next();
			if (entry.getKey().startsWith(namespace + "||")) {
				cnt++;
			}
		}
		return cnt;
	}


	public InputStream get(String namespace, String id) throws BradatoException {
		MemoryContentPointer mcp = map.get(internalId(namespace, id));
		if (mcp == null) {
			return null;
		}
		
		return mcp.getStream();
	}


	public long getSize(String namespace, String id) throws BradatoException {
		MemoryContentPointer mcp = map.get(internalId(namespace, id));
		if (mcp == null) {
			return -1;
		}
		
		return mcp.getSize();
	}


	public long getLastModified(String namespace, String id) throws BradatoException {
		MemoryContentPointer mcp = map.get(internalId(namespace, id));
		if (mcp == null) {
			return -1;
		}
		
		return mcp.getLastModified();
	}


	public String externalize(String storeName, String id) throws BradatoException {
		return new StringBuilder("acs://").append(storeName).append('/').append(id).toString();
	}


	public List<String> getNamespaces() throws BradatoException {
		List<String> res = new ArrayList<String>();
		Iterator<Map.Entry<String,MemoryContentPointer>> iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String,MemoryContentPointer> entry = iter.next();
			// The pipes are escaped because "|" is regex alternation. For example, "docs||42"
			// yields "docs", and the contains check lists each namespace once.
			String[] split = entry.getKey().split("\\|\\|");
			if (split.length > 0 && !res.contains(split[0])) {
				res.add(split[0]);
			}
		}
		return res;
	}


	public long getDiskUtilization() throws BradatoException {
		// The memory store reports no disk figure and returns -1.
		return -1L;
	}
}
