// Stand-in for the Bukkit API: nested maps read by dotted paths, kept as YAML by SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public abstract class FileConfiguration {

	private Map<String, Object> root = new LinkedHashMap<>();

	@SuppressWarnings("unchecked")
	public void load(File file) throws IOException, InvalidConfigurationException {
		try(Reader in = Files.newBufferedReader(file.toPath())){
			// An empty file loads as null and is rejected here, whereas Bukkit loads it as an
			// empty configuration.
			if(!(new Yaml().load(in) instanceof Map<?, ?> map)){
				throw new InvalidConfigurationException(file + " holds no YAML map");
			}
			root = (Map<String, Object>) map;
		} catch(YAMLException e){
			throw new InvalidConfigurationException(e.getMessage());
		}
	}

	public void save(File file) throws IOException {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		Files.writeString(file.toPath(), new Yaml(options).dump(root));
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> parent(String path, boolean create){
		Map<String, Object> map = root;
		String[] keys = path.split("\\.");
		for(int i = 0; i < keys.length - 1 && map != null; i++){
			Object child = map.get(keys[i]);
			if(!(child instanceof Map) && create){
				map.put(keys[i], child = new LinkedHashMap<String, Object>());
			}
			map = child instanceof Map ? (Map<String, Object>) child : null;
		}
		return map;
	}

	private Object get(String path){
		Map<String, Object> map = parent(path, false);
		return map == null ? null : map.get(path.substring(path.lastIndexOf('.') + 1));
	}

	public void set(String path, Object value){
		// A null value is stored as an entry here; Bukkit's set removes the key instead.
		parent(path, true).put(path.substring(path.lastIndexOf('.') + 1), value);
	}

	public String getString(String path){
		return Objects.toString(get(path), null);
	}

	public List<String> getStringList(String path){
		List<String> list = new ArrayList<>();
		if(get(path) instanceof List<?> values){
			values.forEach(value -> list.add(String.valueOf(value)));
		}
		return list;
	}

	public boolean getBoolean(String path){
		return getBoolean(path, false);
	}

	public boolean getBoolean(String path, boolean def){
		return get(path) instanceof Boolean value ? value : def;
	}
}
