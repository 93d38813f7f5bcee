// Stand-in for the Android support library's android.support.v4.app.FragmentTransaction: hands on to the
// framework android.app.FragmentTransaction.
package android.support.v4.app;

public class FragmentTransaction {
	private final android.app.FragmentTransaction transaction;

	FragmentTransaction(android.app.FragmentTransaction transaction) {
		this.transaction = transaction;
	}

	public FragmentTransaction add(Fragment fragment, String tag) {
		transaction.add(fragment, tag);
		return this;
	}

	public FragmentTransaction replace(int containerViewId, Fragment fragment) {
		transaction.replace(containerViewId, fragment);
		return this;
	}

	public int commit() {
		return transaction.commit();
	}
}
