package fox.core.security;

/**
 * Where the public cipher is applied when the scope is listed in fox_core_security_scopes or
 * config security/scopes.
 */
public enum SecurityScope {
	Camera,
	Http,
	IO
}
