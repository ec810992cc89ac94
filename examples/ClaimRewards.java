import com.lorvaria.sdk.LorvaRiaClient;
import com.lorvaria.sdk.LorvaRiaConfig;
import com.lorvaria.sdk.model.ClaimSummary;

import java.nio.file.Paths;

/**
 * Claims the vote rewards and store orders of each player named and prints each command where a
 * game server would run it. Run: java -cp target/lorvaria-integration.jar examples/ClaimRewards.java lorvaria.properties Alice Bob
 */
public final class ClaimRewards {
    public static void main(final String[] arguments) throws Exception {
        try (LorvaRiaClient client = LorvaRiaConfig.load(Paths.get(arguments[0])).createClient()) {
            for (int i = 1; i < arguments.length; i++) {
                final String player = arguments[i];
                final ClaimSummary summary = client.claimAll(player, reward -> reward.grantWith(
                    command -> System.out.println("[" + player + "] " + reward.name() + ": /" + command))).get();
                System.out.println(player + ": " + summary.rewards().size() + " reward(s) granted");
            }
        }
    }
}
