/*
 * Keeps image bytes in memory for each HTTP session, grouped under random tokens. One
 * ConcurrentHashMap from token to bucket is stored as a session attribute and created on first
 * use. Each bucket records its creation time and holds images by ID. purgeExpired removes buckets
 * by age.
 */
package com.meldavel.reports;

import jakarta.servlet.http.HttpSession;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-session in-memory map of token → images.
 */
public class SessionImageStore {

  private static final String SESSION_KEY = "RR_IMG_STORE";
  /**
   * 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes.
   */
  private static final long DEFAULT_TTL_MS = 30 * 60 * 1000L;

  private SessionImageStore() {}

  public static final class TokenBucket {
    private final long createdAt;
    private final ConcurrentHashMap<String, byte[]> images = new ConcurrentHashMap<>();
    public TokenBucket() { this.createdAt = System.currentTimeMillis(); }
    public long getCreatedAt() { return createdAt; }
    public Map<String, byte[]> getImages() { return images; }
  }

  @SuppressWarnings("unchecked")
  public static String createToken(HttpSession s) {
  	String token = UUID.randomUUID().toString();
  
  	// Obtain or create the store for this session
  	ConcurrentHashMap<String, TokenBucket> store = getOrCreateStore(s);
  
  	// Each new token gets an empty bucket whose age starts now.
  	store.put(token, new TokenBucket());
  
  	return token;
  }


  @SuppressWarnings("unchecked")
  public static void putImage(HttpSession s, String token, String imageId, byte[] bytes) {
    if (s == null || token == null || imageId == null || bytes == null) return;
    ConcurrentHashMap<String, TokenBucket> store = getOrCreateStore(s);
    // An unknown token gets a new bucket instead of being rejected, so images can be stored
    // without calling createToken first. Storing the same imageId again replaces the bytes.
    TokenBucket tb = store.computeIfAbsent(token, t -> new TokenBucket());
    tb.getImages().put(imageId, bytes);
  }

  @SuppressWarnings("unchecked")
  public static byte[] getImage(HttpSession s, String token, String imageId) {
    if (s == null || token == null || imageId == null) return null;
    ConcurrentHashMap<String, TokenBucket> store = getStore(s);
    // A lookup never creates the store. A session with no store, an unknown token or an unknown ID
    // all give null.
    if (store == null) return null;
    TokenBucket tb = store.get(token);
    if (tb == null) return null;
    return tb.getImages().get(imageId);
  }

  /** Default TTL = 30 minutes */
  public static void purgeExpired(HttpSession s) {
    purgeExpired(s, DEFAULT_TTL_MS);
  }

  /** Remove buckets older than maxAgeMillis */
  @SuppressWarnings("unchecked")
  public static void purgeExpired(HttpSession s, long maxAgeMillis) {
    ConcurrentHashMap<String, TokenBucket> store = getStore(s);
    if (store == null) return;
    long now = System.currentTimeMillis();
    // Age is measured from when the bucket was created, not from its last use. A bucket exactly
    // maxAgeMillis old is kept because the comparison is strict.
    store.entrySet().removeIf(e -> (now - e.getValue().getCreatedAt()) > maxAgeMillis);
  }

  // ------------ internals ------------

  @SuppressWarnings("unchecked")
  private static ConcurrentHashMap<String, TokenBucket> getStore(HttpSession s) {
    Object o = s.getAttribute(SESSION_KEY);
    // Returns null when the attribute is missing or holds some other type.
    return (o instanceof ConcurrentHashMap) ? (ConcurrentHashMap<String, TokenBucket>) o : null;
  }

  @SuppressWarnings("unchecked")
  private static synchronized ConcurrentHashMap<String, TokenBucket> getOrCreateStore(HttpSession s) {
    ConcurrentHashMap<String, TokenBucket> store = getStore(s);
    if (store == null) {
      store = new ConcurrentHashMap<>();
      s.setAttribute(SESSION_KEY, store);
    }
    return store;
  }
}
