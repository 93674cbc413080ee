/*
 * Looks up Linux users in the C library through JNA and switches the process to one of them.
 * getUser reads a user with getpwnam and copies its name, user id and group id into a JnaUser;
 * that object resolves the primary group's name with getgrgid on demand and switches the process
 * with setgid, then setuid. A failed native call becomes a UserSwitcherException carrying the C
 * library's error text for errno.
 */
package vc.bjn.catalyst.listenerservice.service.userswitcher;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

import vc.bjn.catalyst.listenerservice.config.Profiles;

/**
 * {@code UserSwitcherService} for Linux, calling the C library through JNA. On any other operating
 * system {@link #getUser(String)} throws {@code UnsupportedOperationException}.
 */
@Service
@Profile({ Profiles.DEFAULT, Profiles.SETUP, Profiles.CODE_RECEIVE })
public class JnaUserSwitcherService implements UserSwitcherService {

    private static final Logger LOGGER = LoggerFactory.getLogger(JnaUserSwitcherService.class);

    /**
     * The C library calls used here; loaded on first use.
     */
    public interface CLibrary extends Library {

        /**
         * Yields null when no user has this name, which getUser turns into an exception.
         */
        PasswdStruct getpwnam(String name);

        GroupStruct getgrgid(int gid);

        int setgid(int gid);

        int setuid(int uid);

        String strerror(int errnum);
    }

    /**
     * {@code struct passwd} of {@code <pwd.h>}.
     */
    @Structure.FieldOrder({ "pw_name", "pw_passwd", "pw_uid", "pw_gid", "pw_gecos", "pw_dir", "pw_shell" })
    public static class PasswdStruct extends Structure {
        // Field types and order must match the C struct, because JNA maps the memory by position.
        public String pw_name;
        public String pw_passwd;
        public int pw_uid;
        public int pw_gid;
        public String pw_gecos;
        public String pw_dir;
        public String pw_shell;
    }

    /**
     * {@code struct group} of {@code <grp.h>}.
     */
    @Structure.FieldOrder({ "gr_name", "gr_passwd", "gr_gid", "gr_mem" })
    public static class GroupStruct extends Structure {
        public String gr_name;
        public String gr_passwd;
        public int gr_gid;
        // Kept as a raw pointer to the member name array; nothing here reads it.
        public Pointer gr_mem;
    }

    // Holder class, so the C library is loaded only when INSTANCE is first used, after getUser's
    // platform check.
    private static class LibC {
        static final CLibrary INSTANCE = Native.load(Platform.C_LIBRARY_NAME, CLibrary.class);
    }

    @Override
    public User getUser(String username) throws UserSwitcherException {
        if (!Platform.isLinux()) {
            throw new UnsupportedOperationException("Switching users is only supported on Linux");
        }
        // JNA turns a NULL pointer into null here.
        PasswdStruct passwd = LibC.INSTANCE.getpwnam(username);
        if (passwd == null) {
            throw new UserSwitcherException("No such user: " + username);
        }
        // The values are copied out because the C library may reuse the result struct on its next
        // lookup.
        return new JnaUser(passwd.pw_name, passwd.pw_uid, passwd.pw_gid);
    }

    private static String lastError() {
        // errno is read as the argument, before strerror runs, so strerror itself cannot overwrite
        // it.
        return LibC.INSTANCE.strerror(Native.getLastError());
    }

    private static class JnaUser implements User {
        private final String name;
        private final int uid;
        private final int gid;

        JnaUser(String name, int uid, int gid) {
            this.name = name;
            this.uid = uid;
            this.gid = gid;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Group getPrimaryGroup() throws UserSwitcherException {
            // Looked up again on each call; nothing is cached.
            GroupStruct group = LibC.INSTANCE.getgrgid(gid);
            if (group == null) {
                throw new UserSwitcherException("No group with id " + gid + " for user " + name);
            }
            final String groupName = group.gr_name;
            return new Group() {
                @Override
                public String getName() {
                    return groupName;
                }
            };
        }

        @Override
        public void switchToWithPrimaryGroup() throws UserSwitcherException {
            // The group goes first: once the user id is dropped the process may no longer change it.
            if (LibC.INSTANCE.setgid(gid) != 0) {
                throw new UserSwitcherException("setgid(" + gid + ") failed: " + lastError());
            }
            if (LibC.INSTANCE.setuid(uid) != 0) {
                throw new UserSwitcherException("setuid(" + uid + ") failed: " + lastError());
            }
            LOGGER.info("Now running as user {} (uid {}, gid {})", name, uid, gid);
        }
    }
}
