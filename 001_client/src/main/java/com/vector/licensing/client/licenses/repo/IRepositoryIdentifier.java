/*
 * Something that identifies a repository by an id of type T.
 */
package com.vector.licensing.client.licenses.repo;

public interface IRepositoryIdentifier<T> {
	T getId();
}
