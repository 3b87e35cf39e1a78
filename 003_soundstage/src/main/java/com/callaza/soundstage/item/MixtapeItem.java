package com.callaza.soundstage.item;

import com.callaza.soundstage.audio.AudioManager;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.util.ItemData;
import com.callaza.soundstage.util.PlayerMessage;

import dev.calbevel.armalib.platform.block.SaveView;

import java.util.List;

import net.minecraft.class_1269;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1838;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public class MixtapeItem extends class_1792 {
    public MixtapeItem(class_1792.class_1793 properties) {
        super(properties);
    }


    @Override
    public class_1269 method_7884(class_1838 context) {

        // Only the side where method_8608 is false reads the tape and starts playback. The other
        // side returns field_5812 straight away.
        if (context.method_8045().method_8608())
            return class_1269.field_5812;

        class_2338 pos = context.method_8037();
        class_2586 be = context.method_8045().method_8321(pos);

        if (be instanceof ReceiverBlockEntity receiver) {
            class_1799 stack = context.method_8041();

            // Check if the tape is blank
            class_2487 data = ItemData.customData(stack);
            // Blank means no custom data at all, or no "URLs" key. A key holding an empty list is
            // not blank and is handled below.
            if (data == null || !data.method_10545("URLs")) {
                if (context.method_8036() != null) {
                    PlayerMessage.actionBar(context.method_8036(),
                            class_2561.method_43470("This mixtape is empty. Shift-right-click air to add URLs."));
                }
                return class_1269.field_5812;
            }

            // LOAD THE TAPE
            // The tape exists, so we pass its whole list of URLs to the receiver
            List<String> urlList = SaveView.reader(data).getStringList("URLs");

            // An empty list, or a user who is not a class_3222 (including none), plays nothing and
            // shows no message, yet still returns field_5812.
            if (!urlList.isEmpty() && context.method_8036() instanceof class_3222 sp) {
                // Stream them all through
                for (int i = 0; i < urlList.size(); i++) {
                    String u = urlList.get(i);

                    // Every URL goes to the same receiver position, in list order.
                    AudioManager.get().play(
                            pos,
                            u,
                            (class_3218) context.method_8045(),
                            sp
                    );
                }

                // Provide visual feedback
                PlayerMessage.actionBar(context.method_8036(),
                        class_2561.method_43470("Loaded mixtape into receiver!"));
            }
            return class_1269.field_5812;
        }


        // field_5811 is returned only when the clicked block entity is not a receiver.
        return class_1269.field_5811;
    }
}
