package app.webservice;

/**
 * Held by MyApplication.storage; nothing in the app reads from it, so it has no members.
 */
public class WebServiceStorage {
}
