// Stand-in for the vendor ENOVIA ADK (matrix.db), written from the project's call sites.
package matrix.db;

public class Vault {
	private final String name;

	public Vault(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
