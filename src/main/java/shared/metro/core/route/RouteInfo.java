/*
 * A route drawn on the scheme. MetroView only keeps a list of them, so the type has no members yet.
 */
package shared.metro.core.route;

public class RouteInfo {
}
