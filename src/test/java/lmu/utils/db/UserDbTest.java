/*
 * Checks UserManagmentDB against the test database server. It covers creating users and projects,
 * where a duplicate email or project name must throw, and lookups by email, name and id. It also
 * covers per-project access rights and the users holding them. Each test instance takes its own
 * table prefix from TestDb, and after every test the tables under that prefix are dropped, so runs
 * don't share rows.
 */
package lmu.utils.db;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import lmu.utils.DbConnection;
import lmu.utils.usermanagmentdb.Project;
import lmu.utils.usermanagmentdb.User;
import lmu.utils.usermanagmentdb.UserManagmentDB;
import lmu.utils.usermanagmentdb.UserManagmentDB.DEF_ACCESS_TYPE;

/** UserManagmentDB: users, projects and access rights in prefixed tables on the test server. */
class UserDbTest {
	/**
	 * Under JUnit's default per-method lifecycle these initializers run for each test, so every
	 * test gets a fresh connection and a fresh prefix.
	 */
	DbConnection db = TestDb.connect();
	String prefix = TestDb.prefix("usr");

	@AfterEach
	void cleanup() {
		TestDb.dropAll(db, prefix);
	}

	@Test
	void usersProjectsAndAccess() {
		UserManagmentDB<DEF_ACCESS_TYPE, Integer> um = UserManagmentDB.createDefaultIntObj(prefix, db);
		User<DEF_ACCESS_TYPE, Integer> ann = um.createUser("ann@example.org", "Ann", "Smith", "pw1");
		um.createUser("bob@example.org", "Bob", "Jones", "pw2");
		assertThrows(RuntimeException.class, () -> um.createUser("ann@example.org", "A", "S", "x"));

		User<DEF_ACCESS_TYPE, Integer> read = um.getUserByEmail("ann@example.org");
		assertEquals(ann.getDBid(), read.getDBid());
		assertEquals("Smith", read.getLastName());
		// An unknown email throws rather than returning null.
		assertThrows(RuntimeException.class, () -> um.getUserByEmail("nobody@example.org"));

		Project<DEF_ACCESS_TYPE, Integer> p = um.createProject("proj", "first project");
		assertThrows(RuntimeException.class, () -> um.createProject("proj", "again"));
		assertEquals(p.getDBid(), um.getProject("proj").getDBid());
		assertEquals("first project", um.getProject(p.getDBid()).getDesc());

		um.addUserAccess(p, read, DEF_ACCESS_TYPE.READ, DEF_ACCESS_TYPE.WRITE);
		um.addUserAccess(p, read, DEF_ACCESS_TYPE.READ); // insert ignore: no duplicate error
		// getAccesses takes the project id and the user id. The repeated READ grant leaves the set
		// at exactly two rights.
		assertEquals(Set.of(DEF_ACCESS_TYPE.READ, DEF_ACCESS_TYPE.WRITE), um.getAccesses(p.getDBid(), ann.getDBid()));
		assertTrue(read.hasAccess(p, DEF_ACCESS_TYPE.WRITE));
		assertFalse(read.hasAccess(p, DEF_ACCESS_TYPE.MANAGE));
		assertTrue(ann.hasAccess(p, DEF_ACCESS_TYPE.READ)); // the user createUser returned
		assertEquals(Set.of("Ann"), um.getUsers(p.getDBid()).stream().map(User::getFirstName).collect(Collectors.toSet()));
		assertEquals(Set.of("Ann"), um.getUsers(p.getDBid(), DEF_ACCESS_TYPE.WRITE).stream().map(User::getFirstName).collect(Collectors.toSet()));
		// Without a project argument, getUsers counts both users, including the one who was
		// granted nothing.
		assertEquals(2, um.getUsers().size());

		// object rights are declared but have no body in this version: they must not touch the tables
		um.addObject(read, p, 7);
		um.grant(read, p, 7, read, DEF_ACCESS_TYPE.MANAGE);
		um.revoke(read, p, 7, read, DEF_ACCESS_TYPE.READ);
		// The access set is unchanged after the object calls, even after the MANAGE grant and the
		// READ revoke on the same user.
		assertEquals(Set.of(DEF_ACCESS_TYPE.READ, DEF_ACCESS_TYPE.WRITE), um.getAccesses(p.getDBid(), ann.getDBid()));
	}
}
