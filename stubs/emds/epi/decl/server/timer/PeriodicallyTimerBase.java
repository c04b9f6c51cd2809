// Stands in for the integration platform: a periodic timer setting (type only).
package emds.epi.decl.server.timer;

public class PeriodicallyTimerBase {
}
