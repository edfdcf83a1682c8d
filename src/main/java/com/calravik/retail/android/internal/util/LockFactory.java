package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.internal.ReceiverCallback;

/**
 * Creates reference-counted locks, each tied to a callback.
 */
public interface LockFactory {
   /**
    * Creates a lock that is registered by its id and forcibly released after a timeout.
    */
   ReceiverCallback newIncrementingLock(String name);

   /**
    * Creates an unregistered lock whose wake lock is released shortly after creation.
    */
   ReceiverCallback newLock(String name);

   /**
    * Returns the registered lock with the given id, or null.
    */
   ReceiverCallback getLock(int id);
}
