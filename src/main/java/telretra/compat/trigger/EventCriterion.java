package telretra.compat.trigger;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.ExtraCodecs;

import telretra.compat.codec.PortableCodecs;

/** The trigger's only decision: the event name matches and its value has
 *  reached the milestone. A later value also meets it (>=). */
public record EventCriterion(String event, int count) {
    /**
     * count is 1 when the field is absent.
     */
    public static final MapCodec<EventCriterion> CODEC = RecordCodecBuilder.mapCodec(b -> b.group(
            Codec.STRING.fieldOf("event").forGetter(EventCriterion::event),
            PortableCodecs.optionalField(ExtraCodecs.f_144629_, "count", 1).forGetter(EventCriterion::count)
    ).apply(b, EventCriterion::new));

    public boolean met(String fired, int value) {
        // Example: a count of 5 is met by values 5, 6 or 100, never by 4 or by another event name.
        return event.equals(fired) && value >= count;
    }
}
