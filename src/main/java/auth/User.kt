/*
 * A user with a nullable uid; equal uids make equal users, so User can serve as a map key.
 */
package auth

data class User(val uid: String?)
