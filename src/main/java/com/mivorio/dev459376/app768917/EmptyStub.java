/*
 * Declares an empty final class with no members or behavior.
 */
package com.mivorio.dev459376.app768917;

public final class EmptyStub {
}
