package net.sf.brarodex.gemini;

/**
 * Only named by ProtocolHandler.readFeed, whose default returns no items; nothing reads feeds.
 */
class FeedItem {}
