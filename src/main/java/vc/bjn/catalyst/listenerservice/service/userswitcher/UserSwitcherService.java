package vc.bjn.catalyst.listenerservice.service.userswitcher;

/**
 * Looks up operating system users and switches the running process to one of them.
 */
public interface UserSwitcherService {

    /**
     * @param username the login name
     * @return the user
     * @throws UserSwitcherException if there is no such user
     * @throws UnsupportedOperationException if this operating system is not supported
     */
    User getUser(String username) throws UserSwitcherException;

    /**
     * Obtained only through getUser; getting the primary group can still fail after the user was
     * found.
     */
    interface User {

        String getName();

        /**
         * @return the user's primary group
         * @throws UserSwitcherException if the group cannot be looked up
         */
        Group getPrimaryGroup() throws UserSwitcherException;

        /**
         * Makes the whole process run as this user and its primary group.
         * @throws UserSwitcherException if the process may not switch (e.g. it does not run as root)
         */
        void switchToWithPrimaryGroup() throws UserSwitcherException;
    }

    /**
     * A group as returned by User.getPrimaryGroup; only its name is available.
     */
    interface Group {

        String getName();
    }
}
