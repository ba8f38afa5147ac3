/* Stand-in for Gluon Connect's GluonObservableList (not served here): a small working replacement on plain JavaFX, written from this project's calls. */
package com.gluonhq.connect;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ModifiableObservableListBase;

/** An observable list backed by an ArrayList (also a plain List for Jackson). */
public class GluonObservableList<E> extends ModifiableObservableListBase<E> {
	private final List<E> items = new ArrayList<>();

	public GluonObservableList() {
	}

	@Override
	public E get(int index) {
		return items.get(index);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	protected void doAdd(int index, E element) {
		items.add(index, element);
	}

	@Override
	protected E doSet(int index, E element) {
		return items.set(index, element);
	}

	@Override
	protected E doRemove(int index) {
		return items.remove(index);
	}
}
