// Stand-in for Minecraft 1.21.1.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

/** Data-pack folders, whose data/<namespace>/<path> files are read; a later pack's file replaces an earlier one's. */
public record ResourceManager(List<Path> packs) {
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        for (Path pack : packs) {
            Path data = pack.resolve("data");
            // A pack with no data folder throws here; the game finds nothing in it and goes on.
            try (var files = Files.walk(data)) {
                for (Path file : files.filter(Files::isRegularFile).toList()) {
                    ResourceLocation id = ResourceLocation.tryParse(data.relativize(file).toString().replace('\\', '/').replaceFirst("/", ":"));
                    if (id != null && id.getPath().startsWith(path + "/") && filter.test(id)) found.put(id, new Resource(file));
                }
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return found;
    }
}
