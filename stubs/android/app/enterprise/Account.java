/*
 * Stand-in for Samsung Knox's android.app.enterprise platform API, which only Samsung devices carry
 * and no registry serves. Knox.isOnDevice builds one as its probe; nothing else is used.
 */
package android.app.enterprise;

public class Account {
}
