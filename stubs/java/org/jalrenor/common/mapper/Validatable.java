/* Stand-in for the maker's common library (org.jalrenor.common.mapper): an object that checks its own state and throws when invalid. */
package org.jalrenor.common.mapper;

public interface Validatable {
    void validate();
}
