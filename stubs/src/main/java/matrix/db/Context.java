// Stand-in for the vendor ENOVIA ADK (matrix.db), written from the project's call sites.
package matrix.db;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.matrixone.jdl.MatrixSession;

import matrix.util.MatrixException;
import standin.plm.Db;

/**
 * A connection to the stand-in database. The URL "" (a local context) or any server URL opens the
 * configured data file; "standin:&lt;path&gt;" names one. connect() checks the person and password
 * from the data, unless the context shares an already connected session (frame or session).
 */
public class Context {
	private final Db db;
	private final MatrixSession session;
	private final boolean trusted;
	private String user;
	private String password;
	private String role;
	private String vault;
	private String tenant = "";
	private Locale locale = Locale.US;
	private boolean connected;
	private int transactionType;
	private final List<Runnable> onCommit = new ArrayList<>();
	private final List<String> notices = new ArrayList<>();

	public Context(String url) throws MatrixException {
		try {
			this.db = Db.forUrl(url);
		} catch (IOException e) {
			throw new MatrixException(e);
		}
		this.session = new MatrixSession(db);
		this.trusted = false;
	}

	public Context(MatrixSession session) throws MatrixException {
		if (session == null || !(session.getDatabase() instanceof Db)) {
			throw new MatrixException("Not a stand-in session");
		}
		this.db = (Db) session.getDatabase();
		this.session = session;
		this.trusted = session.getConnectedUser() != null;
	}

	private Context(Context parent, Db db) {
		this.db = db;
		this.session = parent.session;
		this.trusted = true;
		this.user = parent.user;
		this.role = parent.role;
		this.vault = parent.vault;
		this.tenant = parent.tenant;
		this.locale = parent.locale;
		this.connected = parent.connected;
	}

	/** The stand-in database of this context. */
	public Db db() {
		return db;
	}

	public void setUser(String user) {
		if (user != null && user.contains("@@")) {
			this.tenant = user.substring(user.indexOf("@@") + 2);
			user = user.substring(0, user.indexOf("@@"));
		}
		this.user = user;
		this.connected = false;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setVault(String vault) {
		this.vault = vault;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public void setSessionId(String sessionId) {
		// the stand-in keeps one id per session object
	}

	public void connect() throws MatrixException {
		Map<String, Object> person = db.person(user);
		if (person == null) {
			throw new MatrixException("Error: #1500001: Authentication failed: person '" + user + "' does not exist");
		}
		String expected = String.valueOf(person.getOrDefault("password", ""));
		if (!trusted && !expected.equals(password == null ? "" : password)) {
			throw new MatrixException("Error: #1500001: Authentication failed for person '" + user + "': invalid password");
		}
		checkRole(role);
		connected = true;
		if (session.getConnectedUser() == null) {
			session.setConnectedUser(user);
		}
	}

	private void checkRole(String wanted) throws MatrixException {
		if (wanted == null || wanted.isEmpty()) {
			return;
		}
		Map<String, Object> person = db.person(user);
		Object assignments = person == null ? null : person.get("assignments");
		if (assignments instanceof List) {
			String bare = wanted.startsWith("ctx::") ? wanted.substring(5) : wanted;
			for (Object a : (List<?>) assignments) {
				String s = String.valueOf(a);
				if (s.equals(wanted) || s.equals(bare) || s.equals("ctx::" + bare)) {
					return;
				}
			}
		}
		throw new MatrixException("Error: #1500002: Role '" + wanted + "' is not assigned to person '" + user + "'");
	}

	public void resetRole(String role) throws MatrixException {
		if (connected) {
			checkRole(role);
		}
		this.role = role;
	}

	public void resetVault(String vault) {
		this.vault = vault;
	}

	public Context getFrameContext(String name) throws MatrixException {
		if (!connected) {
			throw new MatrixException("Error: #1500003: the context is not connected");
		}
		try {
			// a frame sees the data file as it is now (read again once changed), as a new context does
			return new Context(this, db.source.startsWith("classpath:") ? db : Db.open(db.source));
		} catch (IOException e) {
			throw new MatrixException(e);
		}
	}

	public MatrixSession getSession() {
		return session;
	}

	public String getUser() {
		return user;
	}

	public String getRole() {
		return role;
	}

	public String getTenant() {
		return tenant;
	}

	public Vault getVault() {
		return new Vault(vault == null || vault.isEmpty() ? db.defaultVault() : vault);
	}

	public boolean isConnected() {
		return connected;
	}

	/** Fails when the context is not connected, as a server would. */
	public void checkConnected() throws MatrixException {
		if (!connected) {
			throw new MatrixException("Error: #1500003: the context is not connected");
		}
	}

	public void start(boolean update) throws MatrixException {
		checkConnected();
		transactionType = update ? 2 : 1;
	}

	public void commit() throws MatrixException {
		checkConnected();
		List<Runnable> actions;
		synchronized (onCommit) {
			actions = new ArrayList<>(onCommit);
			onCommit.clear();
		}
		for (Runnable r : actions) {
			r.run();
		}
		transactionType = 0;
	}

	public void abort() throws MatrixException {
		synchronized (onCommit) {
			onCommit.clear();
		}
		transactionType = 0;
	}

	public void shutdown() throws MatrixException {
		abort();
		connected = false;
	}

	/** 0 inactive, 1 read, 2 update, 3 aborting. */
	public int getTransactionType() {
		return transactionType;
	}

	/** Drops the notices piled up on this context (the stand-in keeps none). */
	public void clearClientTasks() {
		synchronized (notices) {
			notices.clear();
		}
	}

	/** Work that takes effect on commit, dropped on abort (e.g. purging delivered events). */
	public void onCommit(Runnable action) {
		synchronized (onCommit) {
			onCommit.add(action);
		}
	}
}
