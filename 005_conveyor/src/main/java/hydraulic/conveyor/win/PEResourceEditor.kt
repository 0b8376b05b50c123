package hydraulic.conveyor.win

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

/**
 * Edits the resources of a Windows executable whose resource section is its last section: the
 * section is rebuilt from the edited resources when saved, and any signature is dropped.
 */
class PEResourceEditor private constructor(private val image: ByteBuffer) {
    /** One resource: type and name are each an [Int] id or a [String] name. */
    private class Resource(val type: Any, val name: Any, val language: Int, var data: ByteArray)

    private val optionalHeader: Int
    private val sectionHeader: Int
    private val resources = ArrayList<Resource>()

    init {
        val pe = if (image.limit() >= 0x40) image.getInt(0x3C) else -1
        require(pe in 0..image.limit() - 4 && image.getInt(pe) == 0x4550) { "Not a PE file." }
        val sections = image.getShort(pe + 6).toInt()
        optionalHeader = pe + 24
        val lastSection = optionalHeader + image.getShort(pe + 20).toInt() + (sections - 1) * 40
        val rsrcRva = image.getInt(dataDirectory(RESOURCE_DIRECTORY))
        require(rsrcRva != 0 && image.getInt(lastSection + 12) == rsrcRva) { "The resources must be the last section." }
        sectionHeader = lastSection
        val base = image.getInt(sectionHeader + 20)
        fun name(offset: Int): Any = if (offset < 0) {
            val at = base + (offset and 0x7FFFFFFF)
            String(CharArray(image.getShort(at).toInt()) { image.getChar(at + 2 + it * 2) })
        } else offset
        fun entries(directory: Int) = (0 until image.getShort(base + directory + 12) + image.getShort(base + directory + 14)).map {
            val entry = base + directory + 16 + it * 8
            name(image.getInt(entry)) to (image.getInt(entry + 4) and 0x7FFFFFFF)
        }
        for ((type, names) in entries(0)) for ((name, languages) in entries(names)) for ((language, dataEntry) in entries(languages)) {
            val at = base + dataEntry
            val data = ByteArray(image.getInt(at + 4))
            image.get(base + image.getInt(at) - rsrcRva, data)
            resources += Resource(type, name, language as Int, data)
        }
    }

    private fun dataDirectory(index: Int) =
        optionalHeader + (if (image.getShort(optionalHeader).toInt() == 0x20B) 112 else 96) + index * 8

    /** Replaces every icon group (and its icons) with one group per `.ico` file in [icons], keeping the first groups' names. */
    fun setIcons(icons: List<ByteBuffer>) {
        val oldGroups = resources.filter { it.type == RT_GROUP_ICON }
        val language = oldGroups.firstOrNull()?.language ?: 1033
        resources.removeIf { it.type == RT_ICON || it.type == RT_GROUP_ICON }
        var iconId = 1
        for ((n, ico) in icons.withIndex()) {
            val file = ico.duplicate().order(ByteOrder.LITTLE_ENDIAN)
            val count = file.getShort(4).toInt()
            val group = ByteBuffer.allocate(6 + count * 14).order(ByteOrder.LITTLE_ENDIAN).putShort(0).putShort(1).putShort(count.toShort())
            for (i in 0 until count) {
                val entry = 6 + i * 16
                val data = ByteArray(file.getInt(entry + 8))
                file.get(file.getInt(entry + 12), data)
                resources += Resource(RT_ICON, iconId, language, data)
                group.put(group.position(), file, entry, 12).position(group.position() + 12).putShort(iconId++.toShort())
            }
            resources += Resource(RT_GROUP_ICON, oldGroups.getOrNull(n)?.name ?: (n + 1), language, group.array())
        }
    }

    /** Sets the application manifest (resource 1 of the manifest type), replacing any other. */
    fun setManifest(xml: String) {
        val language = resources.firstOrNull { it.type == RT_MANIFEST }?.language ?: 1033
        resources.removeIf { it.type == RT_MANIFEST }
        resources += Resource(RT_MANIFEST, 1, language, xml.toByteArray())
    }

    /** Replaces the data of resource [id] of the named [type], e.g. "PNG". */
    fun replaceResource(type: String, id: Int, data: ByteBuffer) {
        val matching = resources.filter { it.type == type && it.name == id }
        require(matching.isNotEmpty()) { "No $type resource $id to replace." }
        val bytes = ByteArray(data.remaining()).also { data.duplicate().get(it) }
        matching.forEach { it.data = bytes }
    }

    /** Writes the executable with the edited resources to [channel], replacing its content. */
    fun saveTo(channel: FileChannel) {
        val rsrcRva = image.getInt(sectionHeader + 12)
        val section = renderResources(rsrcRva)
        val fileAlignment = image.getInt(optionalHeader + 36)
        val sectionAlignment = image.getInt(optionalHeader + 32)
        val start = image.getInt(sectionHeader + 20)
        val rawSize = align(section.size, fileAlignment)
        val out = ByteBuffer.allocate(start + rawSize).order(ByteOrder.LITTLE_ENDIAN)
        out.put(0, image, 0, start).put(start, section)
        out.putInt(sectionHeader + 8, section.size).putInt(sectionHeader + 16, rawSize)
        out.putInt(optionalHeader + 56, align(rsrcRva + section.size, sectionAlignment))
        out.putInt(optionalHeader + 64, 0)
        out.putInt(dataDirectory(RESOURCE_DIRECTORY) + 4, section.size)
        out.putLong(dataDirectory(SECURITY_DIRECTORY), 0)
        channel.truncate(0)
        channel.write(out.position(0), 0)
    }

    /** The resource section: the directory tables level by level, then the names, the data entries and the data. */
    private fun renderResources(rva: Int): ByteArray {
        val order = compareBy<Any>({ it !is String }, { it as? String ?: "" }, { it as? Int ?: 0 })
        val types = resources.groupBy { it.type }.toSortedMap(order).mapValues { (_, r) -> r.groupBy { it.name }.toSortedMap(order) }.entries.toList()
        val names = types.flatMap { it.value.entries }
        var size = 16 + 8 * types.size
        val typeDirectories = types.map { size.also { _ -> size += 16 + 8 * it.value.size } }
        val nameDirectories = names.map { size.also { _ -> size += 16 + 8 * it.value.size } }
        val strings = LinkedHashMap<String, Int>()
        for (name in types.map { it.key } + names.map { it.key }) if (name is String && name !in strings) {
            strings[name] = size
            size += 2 + name.length * 2
        }
        var dataEntry = align(size, 8)
        var data = dataEntry + resources.size * 16
        val out = ByteBuffer.allocate(data + resources.sumOf { align(it.data.size, 8) }).order(ByteOrder.LITTLE_ENDIAN)
        for ((name, at) in strings) {
            out.putShort(at, name.length.toShort())
            name.forEachIndexed { i, c -> out.putChar(at + 2 + i * 2, c) }
        }
        fun directory(at: Int, entries: List<Pair<Any, Int>>) {
            out.putShort(at + 12, entries.count { it.first is String }.toShort()).putShort(at + 14, entries.count { it.first !is String }.toShort())
            for ((i, entry) in entries.withIndex())
                out.putInt(at + 16 + i * 8, (entry.first as? String)?.let { strings.getValue(it) or Int.MIN_VALUE } ?: entry.first as Int).putInt(at + 20 + i * 8, entry.second)
        }
        var nameIndex = 0
        directory(0, types.mapIndexed { i, type -> type.key to (typeDirectories[i] or Int.MIN_VALUE) })
        for ((i, type) in types.withIndex())
            directory(typeDirectories[i], type.value.keys.map { it to (nameDirectories[nameIndex++] or Int.MIN_VALUE) })
        for ((i, name) in names.withIndex()) {
            directory(nameDirectories[i], name.value.sortedBy { it.language }.map { resource ->
                out.putInt(dataEntry, rva + data).putInt(dataEntry + 4, resource.data.size).put(data, resource.data)
                data += align(resource.data.size, 8)
                resource.language to dataEntry.also { dataEntry += 16 }
            })
        }
        return out.array()
    }

    companion object {
        private const val RT_ICON = 3
        private const val RT_GROUP_ICON = 14
        private const val RT_MANIFEST = 24
        private const val RESOURCE_DIRECTORY = 2
        private const val SECURITY_DIRECTORY = 4

        private fun align(n: Int, to: Int) = (n + to - 1) / to * to

        /** Reads the executable in [channel]. */
        fun loadFrom(channel: FileChannel): PEResourceEditor {
            val image = ByteBuffer.allocate(channel.size().toInt()).order(ByteOrder.LITTLE_ENDIAN)
            channel.read(image, 0)
            return PEResourceEditor(image)
        }
    }
}
