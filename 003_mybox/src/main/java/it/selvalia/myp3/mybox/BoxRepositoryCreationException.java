/*
 * Carries whatever failure stopped BoxRepositoryFactory from building a repository.
 */
package it.selvalia.myp3.mybox;

public class BoxRepositoryCreationException extends Exception {

  public BoxRepositoryCreationException(Throwable cause) {
    super(cause);
  }

}
