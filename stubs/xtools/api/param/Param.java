// Stand-in for GSEA: written from this program's calls, not GSEA's code.
package xtools.api.param;

/**
 * A named tool parameter.
 */
public class Param<T> {

	private final String name;
	private T value;

	public Param(String name, T value) {
		this.name = name;
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}
}
