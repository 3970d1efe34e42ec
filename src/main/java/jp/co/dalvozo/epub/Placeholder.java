/*
 * Declares an empty package-private class with no members or behaviour.
 */
package jp.co.dalvozo.epub;

final class Placeholder {
}
