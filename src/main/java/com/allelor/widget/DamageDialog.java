/*
 * Lists Damage entries in a dialog. When one is tapped, its name goes into the target TextView,
 * its id is stored on the hosting SubordinateDingdan, and the dialog closes. The type string
 * serves both as the title and as the switch that decides whether the id goes to damageCauseId or
 * damageTypeId. ListAdapter renders each entry's name and reuses row views through a
 * DamageViewHolder kept in the view tag.
 */
package com.allelor.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allelor.Model.Damage;
import com.allelor.R;
import com.allelor.ui.owner.SubordinateDingdan;

import java.util.List;

//破损类型或原因的对话框
public class DamageDialog extends Dialog{

    private ListView listView;
    private TextView titleView;
    private List<Damage> damages;
    private Context context;
    private TextView targetView; //需要显示文本的控件
    private ListAdapter adapter;
    private String damageType; //判断破损原因还是类型

    /**
     * context must be a SubordinateDingdan, because the click handler casts it, and type must be
     * non-null. The list is kept by reference.
     */
    public DamageDialog(Context context, int theme, List<Damage> damages, TextView target,String type) {
        super(context, theme);
        this.damages = damages;
        this.targetView = target;
        this.context = context;
        this.damageType = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_damage);

        titleView = (TextView) findViewById(R.id.damage_name);
        listView = (ListView) findViewById(R.id.damage_list);

        //设置列表
        adapter = new ListAdapter(damages);
        listView.setAdapter(adapter);

        //设置列表项点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // getItemAtPosition returns the adapter's getItem for that index, which is the
                // Damage at that position in the list.
                Damage damage = (Damage) listView.getItemAtPosition(position);
                targetView.setText(damage.getName());
                // Any type string other than exactly "破损原因" is treated as a damage type and fills
                // damageTypeId.
                if (damageType.equals("破损原因")){
                    ((SubordinateDingdan)context).damageCauseId = damage.getId();
                }else{
                    ((SubordinateDingdan)context).damageTypeId = damage.getId();
                }
                dismiss();
            }
        });

        //设置标题
        titleView.setText(damageType);
    }


    public class ListAdapter extends BaseAdapter{

        private List<Damage> list;

        public ListAdapter(List<Damage> list){
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is simply the position.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DamageViewHolder vh;
            // Rows are inflated once and then recycled. The holder stored in the tag avoids
            // calling findViewById again on reused views.
            if (convertView == null){
                vh = new DamageViewHolder();
                // Inflates with the dialog's context and no parent.
                convertView = LayoutInflater.from(context).inflate(R.layout.damage_item,null);
                vh.nameView = (TextView)convertView.findViewById(R.id.damage_name);
                convertView.setTag(vh);
            }else{
                vh = (DamageViewHolder)convertView.getTag();
            }

            Damage damage = list.get(position);
            vh.nameView.setText(damage.getName());

            return convertView;
        }
    }

    public class DamageViewHolder {
        TextView nameView;
    }

}
