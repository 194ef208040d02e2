// Stand-in for the Bukkit API: a console host that loads the plug-in of plugin.yml and reads lines:
// a declared command (run as the console), join NAME IP, channel NAME CHANNEL, as NAME COMMAND...
package org.bukkit;

import java.io.*;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.*;
import java.util.concurrent.*;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {

	record Task(long due, Runnable task){}

	final List<Player> online = new ArrayList<>();
	private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();
	private final PriorityQueue<Task> tasks = new PriorityQueue<>(Comparator.comparingLong(Task::due));
	private final PrintStream out;
	private final Map<String, Object> commands;
	private final JavaPlugin plugin;
	private final CommandSender console = new OnlinePlayer(null);

	@SuppressWarnings("unchecked")
	public Server(File root, PrintStream out) throws ReflectiveOperationException {
		this.out = out;
		Bukkit.server = this;
		Map<String, Object> description = new Yaml().load(Server.class.getClassLoader().getResourceAsStream("plugin.yml"));
		commands = (Map<String, Object>) description.get("commands");
		plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, new File(root, "plugins/" + description.get("name")));
		plugin.onEnable();
	}

	public static void main(String[] args) throws Exception {
		new Server(new File("."), new PrintStream(System.out, true, "UTF-8")).run(new BufferedReader(new InputStreamReader(System.in, "UTF-8")));
	}

	// Lines and scheduled tasks run on this thread; at the end of input, the tasks left are waited for
	public void run(BufferedReader in) throws InterruptedException {
		BlockingQueue<Optional<String>> lines = new LinkedBlockingQueue<>();
		new Thread(() -> {
			in.lines().forEach(line -> lines.add(Optional.of(line)));
			lines.add(Optional.empty());
		}).start();
		for(boolean open = true; open || !tasks.isEmpty();){
			long wait = tasks.isEmpty() ? 1000 : tasks.peek().due() - System.currentTimeMillis();
			Optional<String> line = lines.poll(Math.max(wait, 0), TimeUnit.MILLISECONDS);
			if(line != null){
				open = line.isPresent();
				line.ifPresent(this::line);
			}
			while(!tasks.isEmpty() && tasks.peek().due() <= System.currentTimeMillis()){
				tasks.poll().task().run();
			}
		}
		out.println("Input ended; online: " + online.stream().map(Player::getName).toList());
	}

	public void line(String line){
		String[] words = line.trim().split("\\s+");
		Player player = words.length > 1 ? online.stream().filter(p -> p.getName().equals(words[1])).findFirst().orElse(null) : null;
		try {
			if(words[0].equals("join") && words.length == 3){
				join(words[1], InetAddress.getByName(words[2]));
			} else if(words[0].equals("channel") && words.length == 3 && player != null){
				fire(new PlayerRegisterChannelEvent(player, words[2]));
			} else if(words[0].equals("as") && words.length > 2 && player != null && commands.containsKey(words[2])){
				command(player, Arrays.copyOfRange(words, 2, words.length));
			} else if(commands.containsKey(words[0])){
				command(console, words);
			} else if(!line.isBlank()){
				out.println("Unknown line: " + line);
			}
		} catch(Exception e){
			out.println("Error: " + e);
		}
	}

	private void command(CommandSender sender, String[] words){
		plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
	}

	private void join(String name, InetAddress address) throws ReflectiveOperationException {
		AsyncPlayerPreLoginEvent preLogin = new AsyncPlayerPreLoginEvent(name);
		PlayerLoginEvent login = new PlayerLoginEvent(new OnlinePlayer(name), address);
		fire(preLogin);
		// Both events run on this thread, and the login event only if pre-login set no refusal;
		// Bukkit fires the pre-login event off the main thread.
		String refusal = preLogin.message != null ? preLogin.message : fire(login).message;
		if(refusal == null){
			online.add(login.getPlayer());
		}
		out.println(name + (refusal == null ? " joined from " + address.getHostAddress() : " was refused: " + refusal));
	}

	private <E> E fire(E event) throws ReflectiveOperationException {
		for(Map.Entry<Listener, Method> handler : handlers){
			if(handler.getValue().getParameterTypes()[0].isInstance(event)){
				handler.getValue().invoke(handler.getKey(), event);
			}
		}
		return event;
	}

	/**
	 * The plug-in manager and the scheduler are this Server itself, not separate objects as in
	 * Bukkit.
	 */
	public Server getPluginManager(){
		return this;
	}

	public void registerEvents(Listener listener, JavaPlugin plugin){
		for(Method method : listener.getClass().getMethods()){
			if(method.isAnnotationPresent(EventHandler.class)){
				handlers.add(Map.entry(listener, method));
			}
		}
		handlers.sort(Comparator.comparing(handler -> handler.getValue().getAnnotation(EventHandler.class).priority()));
	}

	public Server getScheduler(){
		return this;
	}

	public void scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long ticks){
		// Each tick counts as 50 ms, so 20 ticks fall due one second later; Bukkit's scheduler
		// also returns a task id, this returns none.
		tasks.add(new Task(System.currentTimeMillis() + ticks * 50, task));
	}

	// A player who connected, or with no name the console, which holds every permission
	private class OnlinePlayer implements Player {

		private final String name;
		private final UUID id = UUID.randomUUID();

		OnlinePlayer(String name){
			this.name = name;
		}

		public String getName(){
			return name;
		}

		public UUID getUniqueId(){
			return id;
		}

		public void sendMessage(String message){
			out.println(name == null ? message : "to " + name + ": " + message);
		}

		public boolean hasPermission(String permission){
			// Every named player gets false, whereas in Bukkit a player's permissions come from op
			// status and permission settings.
			return name == null;
		}

		public void kickPlayer(String message){
			online.remove(this);
			out.println(name + " was kicked: " + message);
		}
	}
}
