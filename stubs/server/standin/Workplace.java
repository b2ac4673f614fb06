// Part of the server stand-in: the workplace's banners, categories and apps, and the pictures they name.
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

final class Workplace {
    static void register(StandInServer server) {
        JSONObject workplace = server.state.getJSONObject("workplace");
        server.on("GET", "workplace/banner", call -> workplace.getJSONArray("banners"));
        server.on("GET", "workplace/category", call -> workplace.getJSONArray("categories"));
        server.on("GET", "workplace/categorys/([^/]+)/app", call -> {
            JSONArray apps = workplace.getJSONObject("apps").getJSONArray(call.path.group(1));
            if (apps == null) throw new StandInServer.Refusal(404, "分组不存在");
            return apps;
        });
        // Any picture: a square in a colour taken from its path.
        server.onOpen("GET", "(file/.+|users/avatar)", call -> {
            BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            int colour = call.path.group(1).hashCode() | 0x404040;
            for (int y = 0; y < 8; y++) for (int x = 0; x < 8; x++) image.setRGB(x, y, colour);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        });
    }
}
